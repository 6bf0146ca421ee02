/*
 * Condition of a campaign control: a key and a value that CampaignControl.isEligible tests.
 */
package com.brarinix.fenrinia.api.agenda;

public final class ControlCondition extends ControlConditionBase {

    public ControlCondition() {
        super();
    }

    public ControlCondition(String key, String value) {
        super();
        super.setKey(key);
        super.setValue(value);
    }
}
