package com.fenrinia.gpstracking.ui.countrypicker;

import java.text.Collator;

/**
 * A model object that contains Country related fields; name, country code and dial code.
 * Countries are ordered by name.
 */

public final class Country implements Comparable<Object>
{
    public String dialCode;
    public String countryCode;
    public String name;

    @Override
    public int compareTo(Object o)
    {
        // PRIMARY strength in the default locale ignores case and accents, so "Åland" and "aland"
        // compare equal.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(this.name, ((Country) o).name);
    }
}
