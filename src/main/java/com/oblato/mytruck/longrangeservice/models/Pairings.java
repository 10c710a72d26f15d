/*
 * A list of pairings with linear lookups by pairing id or VIN, each returning the first match in
 * list order.
 */
package com.oblato.mytruck.longrangeservice.models;

import java.util.ArrayList;
import java.util.Collection;

public class Pairings extends ArrayList<Pairing> {

    private static final long serialVersionUID = 4L;

    public Pairings() {
        super();
    }

    public Pairings(Collection<Pairing> collection) {
        super(collection);
    }

    /**
     * A null id gives false rather than matching a pairing whose id is null.
     */
    public boolean containsPairingWithId(String id) {
        if (id == null) {
            return false;
        }

        for (Pairing pairing : this) {
            if (id.equals(pairing.getPairingId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for a null id or when no pairing in the list matches.
     */
    public Pairing pairingForId(String pairingId) {
        if (pairingId == null) {
            return null;
        }
        for (Pairing pairing : this) {
            if (pairing.getPairingId().equals(pairingId)) {
                return pairing;
            }
        }
        return null;
    }

    /**
     * Returns the first pairing whose VIN equals the argument, or null when none does.
     */
    public Pairing pairingFromVin(String vin) {
        for (Pairing pairing : this) {
            if (pairing.getVin().equals(vin)) {
                return pairing;
            }
        }
        return null;
    }

}
