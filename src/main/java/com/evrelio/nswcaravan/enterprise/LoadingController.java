/*
 * Answers questions about the loaded apps and design profiles kept in AppDetails, and removes apps
 * together with their profiles. Lookups scan the shared lists linearly and match by id, while
 * canAppLoad and removeExpiredTrials judge a profile through PreviewManager.trialTimeCheck.
 * deleteProfile removes both the list entry and the design profile for one id, and
 * removeExpiredTrials first collects expired profile indexes and then deletes each through it.
 * Positions passed in refer to AppDetails.allLoadedApps and must be valid for its current
 * contents.
 */
package com.evrelio.nswcaravan.enterprise;

import android.os.Bundle;
import android.util.Log;

import com.evrelio.nswcaravan.builder.DesignProfile;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.builder.PreviewManager;
import com.evrelio.nswcaravan.content.AppDetails;

import java.util.ArrayList;

public class LoadingController
{
    public String getAppFromPosClicked(int posIn)
    {
        // Uses the entry's getId, the key deleteProfile matches against design profile uniqueIDs;
        // an out-of-range position throws IndexOutOfBoundsException.
        String appId = AppDetails.allLoadedApps.get(posIn).getId();
        return appId;
    }

    public String getAppId(int posClicked)
    {
        // Returns the entry's getAppId, not the getId that the other lookups in this class
        // compare.
        String appId = AppDetails.allLoadedApps.get(posClicked).getAppId();
        return appId;
    }

    public Boolean isStandardApp(String idIn)
    {
        Boolean isStandard = false;

        // The scan does not stop at a match, and the comparison is exact and case-sensitive.
        for(int i = 0; i < AppDetails.standardAppList.size(); i++)
        {
            if(AppDetails.standardAppList.get(i).contentEquals(idIn))
            {
                isStandard = true;
            }
        }
        return isStandard;
    }

    public Boolean isStandardAppID(String idIn)
    {
        Boolean isStandard = false;

        // Same exact-match scan as isStandardApp, over standardAppIDList.
        for(int i = 0; i < AppDetails.standardAppIDList.size(); i++)
        {
            if(AppDetails.standardAppIDList.get(i).contentEquals(idIn))
            {
                isStandard = true;
            }
        }
        return isStandard;
    }

    public Boolean isParentApp(String idIn)
    {
        Boolean isParent = false;

        // Same exact-match scan, over parentAppIDList.
        for(int p = 0; p < AppDetails.parentAppIDList.size(); p++)
        {
            if(AppDetails.parentAppIDList.get(p).contentEquals(idIn))
            {
                isParent = true;
            }
        }
        return isParent;
    }

    public Boolean isMenuEnabled(String idIn)
    {
        Boolean isMenuOn = false;

        // If several profiles share the id, the last one's menuEnabled wins; no match gives false.
        for(int i = 0; i < AppDetails.designProfiles.size(); i++)
        {
            if(AppDetails.designProfiles.get(i).uniqueID.contentEquals(idIn))
            {
                isMenuOn = AppDetails.designProfiles.get(i).menuEnabled;
            }
        }

        return isMenuOn;
    }

    /**
     * The last matching profile decides canLoad, and getProfile is called with its index before
     * the check. An id that matches no profile leaves canLoad false, so the bundle then also
     * carries PREVIEW_EXPIRED as its reason. Each non-matching profile writes a log line.
     */
    public static Bundle canAppLoad(String profileId)
    {
        Bundle bundle = new Bundle();
        Boolean canLoad = false;
        PreviewApp app = PreviewApp.getInstance();

        for(int i = 0; i < AppDetails.designProfiles.size(); i++)
        {
            if(AppDetails.designProfiles.get(i).uniqueID.contentEquals(profileId))
            {
                app.getProfile(i);
                DesignProfile profile1 = AppDetails.designProfiles.get(i);
                canLoad = PreviewManager.trialTimeCheck(
                        profile1.p_endDate,
                        profile1.p_daysRemaining,
                        profile1.p_hoursRemaining,
                        profile1.p_minutesRemaining);
            } else {
                Log.d("ID: ", "not found");
            }
        }

        bundle.putBoolean("canLoad",canLoad);
        if(!canLoad)
        {
            bundle.putSerializable("reason", PreviewManager.AppFailReason.PREVIEW_EXPIRED);
        }
        return bundle;
    }

    public void deleteProfile(int posIn){
        // The id is read first because the entry at posIn is removed in the first loop, after
        // which the position no longer identifies it.
        String appId = getAppFromPosClicked(posIn);

        // Deletes readable name
        for(int i = 0; i < AppDetails.allLoadedApps.size(); i++)
        {
            if(AppDetails.allLoadedApps.get(i).getId().contentEquals(appId)) {
                AppDetails.allLoadedApps.get(i).getName();
                AppDetails.allLoadedApps.remove(i);
            }
        }

        // Deletes data profile
        for(int i = 0; i < AppDetails.designProfiles.size(); i++)
        {
            if(AppDetails.designProfiles.get(i).uniqueID.contentEquals(appId))
            {
                AppDetails.designProfiles.remove(i);
            }
        }
    }

    public Boolean isIdInAllLoadedApps(String id)
    {
        // Unlike the other lookups here, this one ignores case and stops at the first match.
        Boolean contains = false;

        for(int i = 0; i < AppDetails.allLoadedApps.size(); i++)
        {
            if(AppDetails.allLoadedApps.get(i).getId().equalsIgnoreCase(id))
            {
                contains = true;
                break;
            }
        }

        return contains;
    }


    /**
     * Only profiles whose id is in allLoadedApps are checked; an expired one clears activeAppId
     * when it is the active app and is then deleted together with its list entry.
     */
    public void removeExpiredTrials() {
        // checks all loaded apps and remove if expired

        if(AppDetails.designProfiles.size() > 0) {
            // For each loaded app, check if it has not expired, if it has, remove it

            ArrayList<Integer> indexesToRemove = new ArrayList<Integer>();

            for(int p = 0;  p < AppDetails.designProfiles.size(); p++) {

                DesignProfile designProfile = AppDetails.designProfiles.get(p);

                if(isIdInAllLoadedApps(designProfile.uniqueID)) {
                    // checks true if not expired
                    Boolean trialOk = PreviewManager.trialTimeCheck(
                            designProfile.p_endDate,
                            designProfile.p_daysRemaining,
                            designProfile.p_hoursRemaining,
                            designProfile.p_minutesRemaining
                    );

                    if(!trialOk) {
                        // if this is the active app
                        if(designProfile.p_appHubId.contentEquals(AppDetails.activeAppId)) {
                            AppDetails.activeAppId = "";
                        }
                        indexesToRemove.add(p);
                    }

                }
            }

            if(indexesToRemove.size() > 0) {
                // Remove from the end so the stored profile indexes stay valid
                for(int i = indexesToRemove.size() - 1; i >= 0; i--) {
                    // The expired id is read from designProfiles before deleteProfile removes that
                    // profile, and the list position is then found by id, so earlier list removals
                    // cannot shift which app is deleted.
                    String expiredId = AppDetails.designProfiles.get(indexesToRemove.get(i)).uniqueID;
                    for(int pos = 0; pos < AppDetails.allLoadedApps.size(); pos++) {
                        if(AppDetails.allLoadedApps.get(pos).getId().equalsIgnoreCase(expiredId)) {
                            deleteProfile(pos);
                            break;
                        }
                    }
                }
            }
        }
    }
}
