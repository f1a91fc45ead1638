package com.norletor.settingsprovider.fields;

/**
 * The parts of a field that can change after it is added; each names what a change notifies.
 */
public enum VariableFieldAttr {
    Flags,
    Summary,
    Options
}
