package net.selvotec.mod.partyfinder

import net.selvotec.mod.partyfinder.api.PfError

/**
 * Forwards a failed party update to [PartyFinderManager.onUpdateFailed].
 */
internal class PartyUpdateFailed(private val receiver: PartyFinderManager) : Function1<PfError, Unit> {
    /**
     * Lets the manager's failure handler be passed where a (PfError) -> Unit callback is expected.
     */
    override fun invoke(error: PfError) = receiver.onUpdateFailed(error)
}
