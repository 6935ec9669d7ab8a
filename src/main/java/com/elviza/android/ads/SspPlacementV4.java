/*
 * Value object for one placement entry with an id, a type, and optional boxed width and height.
 * equals, hashCode and toString cover all four fields, so equal placements collapse in hash-based
 * collections, and null fields compare as equal through Objects.equals.
 */
package com.elviza.android.ads;

import java.util.Objects;

public class SspPlacementV4 {

    public String placementId;
    public String type;
    public Integer width;
    public Integer height;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SspPlacementV4 that = (SspPlacementV4) o;
        return Objects.equals(placementId, that.placementId) && Objects.equals(type, that.type) && Objects.equals(width, that.width) && Objects.equals(height, that.height);
    }

    @Override
    public int hashCode() {
        return Objects.hash(placementId, type, width, height);
    }

    @Override
    public String toString() {
        return "SspPlacementV4{" +
                "placementId='" + placementId + '\'' +
                ", type='" + type + '\'' +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
