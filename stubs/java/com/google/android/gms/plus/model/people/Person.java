/*
 * Plain id-and-name class, unlike Play services' Person interface.
 */
package com.google.android.gms.plus.model.people;

/**
 * Stand-in for a Google+ person: id and display name (see Plus.PeopleApi).
 */
public class Person {

    private final String m_kId;
    private final String m_kDisplayName;

    public Person(String _kId, String _kDisplayName) {
        m_kId = _kId;
        m_kDisplayName = _kDisplayName;
    }

    public String getId() {
        return m_kId;
    }

    public String getDisplayName() {
        return m_kDisplayName;
    }

    @Override
    public String toString() {
        return "Person{id=" + m_kId + ", displayName=" + m_kDisplayName + "}";
    }
}
