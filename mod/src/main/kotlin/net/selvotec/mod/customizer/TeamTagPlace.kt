package net.selvotec.mod.customizer

/** The places a tag or part shows in: the utils.data object, under the customizer's name. */
typealias TeamTagPlace = net.selvotec.mod.utils.data.TeamTagPlace
