/*
 * Wraps a single SupportPersonModel in a Serializable holder with a chained setter, adding no
 * other data.
 */
package ir.zallenix.haminja.models;

import java.io.Serializable;

public class SupportList implements Serializable {
    SupportPersonModel person;

    public SupportPersonModel getPerson() {
        return person;
    }

    public SupportList setPerson(SupportPersonModel person) {
        this.person = person;
        return this;
    }
}
