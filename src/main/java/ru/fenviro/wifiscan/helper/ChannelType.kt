/*
 * Band that a Channel belongs to, stored in its channelType field.
 */
package ru.fenviro.wifiscan.helper

enum class ChannelType {
    MHZ2, MHZ5
}
