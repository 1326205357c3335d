package com.valrelor.beat.activities;

import com.valrelor.beat.api.model.BeatCrew;

import java.util.List;

/**
 * The signed-in user's beat crew (membership) status, as last fetched by
 * AlbumResolver.getMembershipStatus and stored through setStatus.
 */
public final class CrewMembership {
    /** The crew voucher that counts now, or null when the user has none. */
    public static volatile BeatCrew currentVoucher;

    private CrewMembership() {
    }

    /** Stores the fetched crew list; null or empty clears the status. */
    public static void setStatus(List<BeatCrew> crews) {
        BeatCrew current = null;
        if (crews != null) {
            for (BeatCrew crew : crews) {
                if (crew == null) {
                    continue;
                }
                // an unexpired voucher wins over an expired one, then the one that expires last
                if (current == null
                        || (current.isExpired() && !crew.isExpired())
                        || (current.isExpired() == crew.isExpired() && expiresAfter(crew, current))) {
                    current = crew;
                }
            }
        }
        currentVoucher = current;
    }

    public static boolean isCrewUser() {
        BeatCrew crew = currentVoucher;
        return crew != null && !crew.isExpired();
    }

    private static boolean expiresAfter(BeatCrew a, BeatCrew b) {
        if (a.getExpireDate() == null) {
            return b.getExpireDate() != null;
        }
        return b.getExpireDate() != null && a.getExpireDate().after(b.getExpireDate());
    }
}
