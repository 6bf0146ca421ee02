/*
 * Holds one condition row: its own id, the owning control's id, and a key and value. A null id
 * marks a condition not yet matched to a stored row. ControlConditionDao.save fills the id from an
 * existing row with the same control id and key.
 */
package com.brarinix.fenrinia.api.agenda;

public class ControlConditionBase extends RecordBase {

    private Long id = null;
    private Long controlId = null;
    private String key = null;
    private String value = null;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getControlId() {
        return controlId;
    }

    public void setControlId(Long controlId) {
        this.controlId = controlId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
