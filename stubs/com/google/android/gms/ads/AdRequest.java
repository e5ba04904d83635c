/*
 * Stand-in for AdMob's AdRequest (Google Mobile Ads), which no registry here serves.
 * A request carries nothing: there is no ad network to target.
 */
package com.google.android.gms.ads;

public class AdRequest
{
    private AdRequest() {
    }

    public static class Builder
    {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
