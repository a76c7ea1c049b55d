// Stand-in for Spell Engine's TriStateAuto: an on / off / automatic setting (the stand-in keeps the two values in use).
package net.spell_engine.config;

public enum TriStateAuto {
    NO,
    AUTO
}
