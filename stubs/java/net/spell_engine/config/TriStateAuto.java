// Stand-in for Spell Engine's TriStateAuto: a yes / no / automatic setting.
package net.spell_engine.config;

public enum TriStateAuto {
    YES,
    NO,
    AUTO
}
