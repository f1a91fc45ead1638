package com.norletor.settingsprovider.lockdown;

/**
 * What happens to a field or section while the display is locked down.
 */
public enum LockdownBehavior {
    Accessible,
    Disabled
}
