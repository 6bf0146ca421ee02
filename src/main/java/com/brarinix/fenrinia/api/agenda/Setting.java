package com.brarinix.fenrinia.api.agenda;

/**
 * A key/value setting record.
 */
public final class Setting extends SettingBase
{
}
