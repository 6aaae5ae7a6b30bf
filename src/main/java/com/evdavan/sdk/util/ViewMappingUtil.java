/*
 * Fills annotated fields of a holder object with views found under a root view, using reflection.
 * Each annotation supplies a resource name and type, which are resolved to an id in the root
 * context's package. The view found under that id, or null, is written into the field. The walk
 * starts at the holder's runtime class and climbs superclasses up to a layer limit, stopping early
 * at java. or android. classes. The generic overload takes a MappingReader so that other
 * annotation types reuse the same walk.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.view.View;

import com.evdavan.sdk.annotation.ViewMapping;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * Sets the fields annotated with ViewMapping to the views of a layout. The resource is found by
 * name in the host package, so a field whose view the layout lacks is set to null.
 */
public class ViewMappingUtil {

    private static final String TAG = "ViewMappingUtil";

    /** Walks the whole class chain of the holder. */
    private static final int ALL_LAYERS = Integer.MAX_VALUE;

    /**
     * Reads the resource name and type from a mapping annotation, so one walk serves every
     * annotation type.
     */
    public interface MappingReader<A extends Annotation> {
        String getName(A mapping);

        String getType(A mapping);
    }

    /**
     * Supplies str_ID as the resource name and type() as the resource type handed to
     * getIdentifier.
     */
    private static final MappingReader<ViewMapping> READER = new MappingReader<ViewMapping>() {
        @Override
        public String getName(ViewMapping mapping) {
            return mapping.str_ID();
        }

        @Override
        public String getType(ViewMapping mapping) {
            return mapping.type();
        }
    };

    /**
     * Maps the annotated fields of the holder's class and of all its superclasses.
     */
    public static void mapView(Object holder, View root) {
        mapView(holder, root, ALL_LAYERS);
    }

    /**
     * Maps the annotated fields of the holder's class and of its superclasses, layers classes in
     * all (1 = the holder's own class only).
     */
    public static void mapView(Object holder, View root, int layers) {
        mapView(holder, root, layers, ViewMapping.class, READER);
    }

    /**
     * The mapping walk for any annotation type that names a resource.
     */
    public static <A extends Annotation> void mapView(Object holder, View root, int layers,
            Class<A> annotationType, MappingReader<A> reader) {
        if (holder == null || root == null) {
            return;
        }
        // Ids are resolved in the package of the root view's context, not in the package of the
        // holder's class.
        Context context = root.getContext();
        String packageName = context.getPackageName();
        Class<?> clazz = holder.getClass();
        // layer counts scanned classes: with 1 only holder.getClass() is read, and with 2 its
        // superclass too, unless that class is a java. or android. class or null, which ends the
        // loop first.
        for (int layer = 0; layer < layers && clazz != null && !isFrameworkClass(clazz); layer++) {
            // getDeclaredFields returns private fields of this class only, which is why inherited
            // fields need the superclass climb.
            for (Field field : clazz.getDeclaredFields()) {
                A mapping = field.getAnnotation(annotationType);
                if (mapping == null) {
                    continue;
                }
                // getIdentifier returns 0 for an unknown name/type pair; the next line then skips
                // findViewById and leaves view null.
                int id = context.getResources().getIdentifier(reader.getName(mapping),
                        reader.getType(mapping), packageName);
                View view = id == 0 ? null : root.findViewById(id);
                if (view == null) {
                    LogUtil.v(TAG, "no view for " + reader.getName(mapping) + " in " + clazz.getSimpleName());
                }
                try {
                    field.setAccessible(true);
                    // The field is written even when view is null, so any earlier value in it is
                    // cleared rather than kept.
                    field.set(holder, view);
                } catch (IllegalAccessException e) {
                    LogUtil.e(TAG, "cannot set " + field.getName() + ": " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    // The view is not of the field's type.
                    LogUtil.e(TAG, "cannot set " + field.getName() + ": " + e.getMessage());
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private static boolean isFrameworkClass(Class<?> clazz) {
        String name = clazz.getName();
        // A plain prefix test on the qualified name: android.app.Activity stops the walk, while
        // javax. and androidx. classes do not match and are still scanned.
        return name.startsWith("java.") || name.startsWith("android.");
    }
}
