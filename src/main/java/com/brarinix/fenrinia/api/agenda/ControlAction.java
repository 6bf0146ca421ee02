/*
 * Action of a campaign control: a key and a value, which the constructor can set.
 */
package com.brarinix.fenrinia.api.agenda;

public final class ControlAction extends ControlActionBase {

    public ControlAction() {
        super();
    }

    public ControlAction(String key, String value) {
        super();
        super.setKey(key);
        super.setValue(value);
    }
}
