/*
 * Value type pairing a total byte count with a map of per-pack states keyed by string. Equality,
 * hashing and the text form are all built from these two fields.
 */
package app.assetpack;

import com.google.android.play.core.assetpacks.AssetPackState;

import java.util.HashMap;
import java.util.Map;

public final class AssetPackStates extends AssetPackStatesBase {

    public final long totalBytes;
    public final Map<String, AssetPackState> packStates;

    public AssetPackStates(long j, HashMap map) {
        this.totalBytes = j;
        this.packStates = map;
    }

    @Override // app.assetpack.AssetPackStatesBase
    public final Map<String, AssetPackState> packStates() {
        return this.packStates;
    }

    @Override // app.assetpack.AssetPackStatesBase
    public final long totalBytes() {
        return this.totalBytes;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Compares against any AssetPackStatesBase through its accessors, so another
        // implementation with the same total and an equal map counts as equal.
        if (obj instanceof AssetPackStatesBase) {
            AssetPackStatesBase assetPackStatesBase = (AssetPackStatesBase) obj;
            if (this.totalBytes == assetPackStatesBase.totalBytes() && this.packStates.equals(assetPackStatesBase.packStates())) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        long j = this.totalBytes;
        // Folds the long into an int by xoring its halves, then mixes in 1000003; e.g. totalBytes
        // 5 gives 1000006 * 1000003 (wrapping as int), which is then xored with the map's hash.
        return ((((int) (j ^ (j >>> 32))) ^ 1000003) * 1000003) ^ this.packStates.hashCode();
    }

    public final String toString() {
        long j = this.totalBytes;
        String packStatesText = String.valueOf(this.packStates);
        // The 61 covers the 41 fixed characters plus the 20 characters a long can take at most, so
        // the builder need not grow.
        StringBuilder sb = new StringBuilder(packStatesText.length() + 61);
        sb.append("AssetPackStates{totalBytes=");
        sb.append(j);
        sb.append(", packStates=");
        sb.append(packStatesText);
        sb.append("}");
        return sb.toString();
    }
}
