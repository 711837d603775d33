/*
 * Holds one channel's band, number, frequency with its min and max, and acceptance status in
 * Europe, North America and Japan.
 */
package ru.fenviro.wifiscan.helper

class Channel(
    var channelType: ChannelType,
    var channelNumber: Int,
    var frequency: Int,
    var frequencyMin: Int,
    var frequencyMax: Int,

    var europe: ChannelAcception,

    var northAmerica: ChannelAcception,
    var japan: ChannelAcception
)
