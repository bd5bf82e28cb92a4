/*
 * Queues loads for every @AssetField field declared in an owner object's class and fills those
 * fields by reflection once loading completes. Each load records the owner and field side by side,
 * and update() writes the loaded assets back only on the call where the base manager reports
 * everything loaded. Callers must call loadAssetFields first, then keep calling update() until it
 * returns true. Loader parameters come from a static field of the owner's class, named by the
 * annotation.
 */
package com.tordevan.tools.gdx.assets;

import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.lang.reflect.Field;

/**
 * An AssetManager that queues the @AssetField fields of an object and fills them once loading
 * finishes.
 */
public class FieldAssetManager extends AssetManager {

    /**
     * Parallel lists: owners[i] is the object whose field fields[i] receives its asset, so both
     * are appended together and cleared together.
     */
    private final Array<Object> owners = new Array<Object>();
    private final Array<Field> fields = new Array<Field>();

    public void loadAssetFields(Object owner) {
        // getDeclaredFields covers only fields declared in the owner's own class, not inherited
        // ones.
        for (Field field : owner.getClass().getDeclaredFields()) {
            AssetField asset = field.getAnnotation(AssetField.class);
            if (asset == null)
                continue;
            AssetLoaderParameters parameters = null;
            try {
                // An empty parameter name leaves parameters null, so the loader uses its defaults.
                if (!asset.parameter().isEmpty()) {
                    Field parameterField = owner.getClass().getDeclaredField(asset.parameter());
                    parameterField.setAccessible(true);
                    // The named field is read with a null receiver, so it must be static.
                    parameters = (AssetLoaderParameters) parameterField.get(null);
                }
            } catch (ReflectiveOperationException e) {
                // A missing or inaccessible parameters field fails the whole call, naming both the
                // parameter and the asset path.
                throw new GdxRuntimeException("No loader parameters " + asset.parameter() + " for " + asset.path(), e);
            }
            // The field's declared type picks the loader, so each annotated field needs a type the
            // manager can load.
            load(asset.path(), field.getType(), parameters);
            owners.add(owner);
            fields.add(field);
        }
    }

    @Override
    public synchronized boolean update() {
        boolean done = super.update();
        if (done) {
            for (int i = 0; i < fields.size; i++) {
                Field field = fields.get(i);
                try {
                    field.setAccessible(true);
                    // The annotation is read again to get the path, and get returns the asset
                    // loaded under that path and type.
                    field.set(owners.get(i), get(field.getAnnotation(AssetField.class).path(), field.getType()));
                } catch (IllegalAccessException e) {
                    throw new GdxRuntimeException("Can't set " + field.getName(), e);
                }
            }
            // Clearing after filling means later completed updates don't assign the same fields
            // again.
            owners.clear();
            fields.clear();
        }
        return done;
    }
}
