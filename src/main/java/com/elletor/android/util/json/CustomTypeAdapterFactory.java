package com.elletor.android.util.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Wraps Gson's own adapter for customizedClass, so subclasses can adjust the JSON tree before it
 * is written and after it is read, and Gson does the rest.
 */
public abstract class CustomTypeAdapterFactory<C> implements TypeAdapterFactory {
    private final Class<C> customizedClass;

    public CustomTypeAdapterFactory(Class<C> customizedClass) {
        this.customizedClass = customizedClass;
    }

    @SuppressWarnings("unchecked") // the type is checked against customizedClass first
    @Override public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Only the exact class; subclasses get null, so Gson looks to its other factories.
        return type.getRawType() == customizedClass
            ? (TypeAdapter<T>) customizeMyClassAdapter(gson, (TypeToken<C>) type)
            : null;
    }

    private TypeAdapter<C> customizeMyClassAdapter(Gson gson, TypeToken<C> type) {
        // Gson's adapter for the type with this factory skipped. Without that, the factory would
        // keep returning itself.
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<C>() {
            @Override public void write(JsonWriter out, C value) throws IOException {
                // The tree is built first so that beforeWrite can edit it before anything is
                // written.
                JsonElement tree = delegate.toJsonTree(value);
                beforeWrite(value, tree);
                elementAdapter.write(out, tree);
            }

            @Override public C read(JsonReader in) throws IOException {
                // afterRead edits the tree in place; fromJsonTree sees its changes.
                JsonElement tree = elementAdapter.read(in);
                afterRead(tree);
                return delegate.fromJsonTree(tree);
            }
        };
    }

    /**
     * Override this to change the tree of value before it is written.
     */
    protected void beforeWrite(C value, JsonElement toSerialize) {
    }

    /**
     * Override this to change the tree before it is turned into an object.
     */
    protected void afterRead(JsonElement deserialized) {
    }
}
