/*
 * Holds a campaign control row's database id, foreign id and creation time, which
 * CampaignControlDao reads and writes. The id stays null until a save or a lookup sets it.
 */
package com.brarinix.fenrinia.api.agenda;

public class ControlRecordBase extends RecordBase {

    private Long id = null;
    private String foreignId = null;
    private int creationTime = 0;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getForeignId() {
        return foreignId;
    }

    public void setForeignId(String foreignId) {
        this.foreignId = foreignId;
    }

    public Integer getCreationTime() {
        return creationTime;
    }

    /**
     * creationTime is a primitive int, so passing null throws NullPointerException on unboxing.
     */
    public void setCreationTime(Integer creationTime) {
        this.creationTime = creationTime;
    }

}
