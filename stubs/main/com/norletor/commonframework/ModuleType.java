// Stand-in for the common framework's module types (legacy or integrated compute module).
package com.norletor.commonframework;

public enum ModuleType {
    Legacy,
    Integrated
}
