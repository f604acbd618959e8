// Stand-in for AdvertisingInfo of ORF's own ads library (at.orf.orfads), which can't be had: the advertising id
// AdvertisingIdTask got from Play services, or null where the device has none.
package at.orf.orfads;

public class AdvertisingInfo {

    private final String advertId;

    public AdvertisingInfo(String advertId) {
        this.advertId = advertId;
    }

    public String getAdvertId() {
        return advertId;
    }
}
