// Stand-in for Better Combat's TriStateAuto: a yes / no / automatic setting.
package net.bettercombat.config;

public enum TriStateAuto {
    YES,
    NO,
    AUTO
}
