// Stand-in for Better Combat's TriStateAuto: an on / off / automatic setting (the stand-in keeps the two values in use).
package net.bettercombat.config;

public enum TriStateAuto {
    NO,
    AUTO
}
