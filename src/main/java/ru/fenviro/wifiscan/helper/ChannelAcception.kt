/*
 * Kinds of acceptance a channel can have in a region.
 */
package ru.fenviro.wifiscan.helper

enum class ChannelAcception {
    YES, NO, INDOORS, INDOORS_DFS_TPC, DFS_TPC, SRD, DFS
}
