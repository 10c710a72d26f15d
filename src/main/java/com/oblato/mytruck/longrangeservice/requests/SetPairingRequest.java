package com.oblato.mytruck.longrangeservice.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.models.Pairing;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * The client's local settings were changed for a specific paired head unit
 * 
 */
public class SetPairingRequest extends LongRangeRequest<Pairing> {

    /**
     * The client's local settings were changed for this paired head unit
     */
    private final Pairing mPairing;

    /**
     * Create a new request
     * 
     * @param pairing
     *            - The client's local settings were changed for this paired
     *            head unit
     */
    public SetPairingRequest(Pairing pairing) {
        mPairing = pairing;
    }

    /**
     * Get the client's local settings were changed for this paired head unit
     * 
     * @return Client's local settings were changed for this paired head unit
     */
    public Pairing getPairing() {
        return mPairing;
    }

    /**
     * Updates only the local database and finishes in one pass, so it never publishes interim
     * results and never makes a server call.
     */
    @Override
    public ILongRangeResult<Pairing> performRequest() throws Exception {
        // Behind the scenes this just updates the database. There is no server
        // interaction.

        RuntimeExceptionDao<Pairing.LocalSettings, String> localSettingsDao = getService().getDatabaseHelper().getPairingLocalSettingsDao();

        final Pairing pairing = getPairing();
        final Pairing.LocalSettings localSettings = pairing.getLocalSettings();

        // strip the name, an empty name becomes no name
        localSettings.setName(StringUtils.strip(localSettings.getName()));
        // After stripping, a blank or whitespace-only name is stored as null so it is never taken
        // part in the name uniqueness search.
        if (localSettings.getName() != null && localSettings.getName().length() == 0) {
            localSettings.setName(null);
        }

        // find the next available name

        String baseName = localSettings.getName();
        String matchName = baseName;
        int i = 0;

        // A null name skips the search, and null is then written back unchanged.
        boolean match = baseName == null;
        while (!match) {
            Map<String, Object> searchTerms = new TreeMap<String, Object>();
            searchTerms.put("mName", matchName);
            final SelectArg matchNameArg = new SelectArg();
            // The record with the same VIN is left out so that saving a pairing again under its
            // own name does not clash with itself.
            final PreparedQuery<Pairing.LocalSettings> query = localSettingsDao.queryBuilder().where().eq("mName", matchNameArg).and().ne("mVin", localSettings.getVin()).prepare();
            matchNameArg.setValue(matchName);
            if (localSettingsDao.query(query).size() == 0) {
                // we are done
                match = true;
                break;
            }

            i++;

            // Suffixes are built from the stripped base name, so for example "Truck" is tried as
            // "Truck", then "Truck-1", then "Truck-2", until no other VIN uses it.
            matchName = localSettings.getName() + "-" + i;
        }

        // update it with the available name

        localSettings.setName(matchName);
        // The pairing's local settings object is changed in place, so the caller's Pairing also
        // gets the final name.
        localSettingsDao.createOrUpdate(localSettings);

        return new LongRangeResult<Pairing>(pairing, null, null);
    }
}
