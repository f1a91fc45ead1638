package com.norletor.settingsprovider.validation;

/**
 * Marks a field as requiring validation once attached to it.
 */
public interface FieldValidationCallback {
}
