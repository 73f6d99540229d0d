/*
 * Orders sights by one of three key chains, selected through the public sortOrder field, which
 * starts as DISTANCE and can be changed between sorts. DISTANCE compares distance, then radius,
 * then base image year. TIME compares year, then distance, then radius. AR compares radius, then
 * year. For every key, the smaller value sorts first.
 */
package app.sight;

import java.util.Comparator;

import app.model.Sight;

public class SightComparator implements Comparator<Sight> {
    public enum SortOrder {
        DISTANCE,
        TIME,
        AR
    }

    public SortOrder sortOrder;

    public SightComparator() {
        this.sortOrder = SortOrder.DISTANCE;
    }

    @Override
    public int compare(Sight sight1, Sight sight2) {
        switch (sortOrder) {
            case DISTANCE:
                if (sight1.distance != sight2.distance) {
                    // The difference gives the sign: distances 120 and 80 return 40, so the 80
                    // sight sorts first.
                    return sight1.distance - sight2.distance;
                }
                if (sight1.getRadius() != sight2.getRadius()) {
                    return Double.compare(sight1.getRadius(), sight2.getRadius());
                }
                return sight1.getBaseImageYear() - sight2.getBaseImageYear();
            case TIME:
                if (sight1.getBaseImageYear() != sight2.getBaseImageYear()) {
                    return sight1.getBaseImageYear() - sight2.getBaseImageYear();
                }
                if (sight1.distance != sight2.distance) {
                    return sight1.distance - sight2.distance;
                }
                return Double.compare(sight1.getRadius(), sight2.getRadius());
            case AR:
                if (sight1.getRadius() != sight2.getRadius()) {
                    return Double.compare(sight1.getRadius(), sight2.getRadius());
                }
                if (sight1.getBaseImageYear() != sight2.getBaseImageYear()) {
                    return sight1.getBaseImageYear() - sight2.getBaseImageYear();
                }
                // Under AR, sights equal in radius and year compare as 0.
                break;
        }
        return 0;
    }
}
