/*
 * Accepts or rejects each repository object. With a space, it defers to that ContactInfo's
 * contains; without one, it scans the object's attributes and rejects the object at the first
 * attribute named contactInfoId.
 */
package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;

/**
 * Selects the objects kept in a space; without a space, the objects that name none.
 */
public class SpaceFilter implements RepositoryService.Filter {

    @Nullable
    private final ContactInfo space;

    public SpaceFilter(@Nullable ContactInfo space) {

        this.space = space;
    }

    @Override
    public boolean accept(@NonNull RepositoryService.RepositoryObject object) {

        if (space != null) {
            return space.contains(object);
        }
        // Only the attribute name counts, not its value, and an object with no attributes is
        // accepted.
        for (AttributeNameValue attribute : object.getAttributes()) {
            if ("contactInfoId".equals(attribute.name)) {
                return false;
            }
        }
        return true;
    }
}
