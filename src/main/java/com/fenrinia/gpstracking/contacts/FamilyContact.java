package com.fenrinia.gpstracking.contacts;

/** An address-book contact that this device invited (FamilyContacts). */
public final class FamilyContact {
    private final Long contactId;

    FamilyContact(Long contactId) {
        this.contactId = contactId;
    }

    public Long getContactId() {
        return contactId;
    }
}
