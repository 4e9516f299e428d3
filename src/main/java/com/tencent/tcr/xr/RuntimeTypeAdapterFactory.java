/*
 * A Gson TypeAdapterFactory that reads a polymorphic base type. It looks up a label field in each
 * JSON object and hands the whole object to the adapter registered for that label. Callers build
 * it with of, chain registerSubtype for each label, then register it on a GsonBuilder. Gson calls
 * create for each requested type, and the factory answers only for the exact base class. Labels
 * are kept in a list in registration order.
 */
package com.tencent.tcr.xr;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    // label -> subtype, in registration order
    private final List<Pair<String,Class<?>>> labelToSubtype = new LinkedList<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        if (typeFieldName == null || baseType == null) {
            // Throwing null raises a NullPointerException, so a missing base type or field name
            // fails at construction.
            throw null;
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    /**
     * Creates a new runtime type adapter that uses a type field.
     */
    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /**
     * Registers {@code type} identified by {@code label}. This always returns
     * {@code this}, allowing you to use chained calls.
     *
     * @throws NullPointerException if either {@code type} or {@code label} is null.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        if (type == null || label == null) {
            throw null;
        }
        // Duplicate labels are not rejected. Both entries are kept, and during read the later one
        // wins.
        labelToSubtype.add(new Pair<>(label, type));
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        if (type == null) {
            return null;
        }

        Class<? super R> rawType = type.getRawType();
        // The check uses exact class equality. A request for a subclass such as BoolInput returns
        // null, and Gson falls back to its normal adapters.
        if (!baseType.equals(rawType)) {
            return null;
        }

        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
        List<Pair<String,TypeAdapter<?>>> labelToDelegate = new LinkedList<>();
        for (Pair<String,Class<?>> classEntry : labelToSubtype) {
            // getDelegateAdapter skips this factory, so each subtype gets Gson's ordinary
            // reflective adapter instead of recursing back here. The delegates are resolved once
            // per create call, not once per read.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(classEntry.second));
            labelToDelegate.add(new Pair<>(classEntry.first, delegate));
        }

        // nullSafe maps a JSON null to a null value without entering read.
        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                // The whole element is read as a tree first, so the label can be found wherever it
                // sits among the fields. The same tree then goes to the delegate. getAsJsonObject
                // throws IllegalStateException if the element is not an object.
                JsonElement jsonElement = jsonElementAdapter.read(in);
                JsonElement labelJsonElement = jsonElement.getAsJsonObject().get(typeFieldName);
                if (labelJsonElement == null) {
                    throw new JsonParseException("cannot deserialize " + baseType
                            + " because it does not define a field named " + typeFieldName);
                }
                String label = labelJsonElement.getAsString();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = null;
                // This is a linear scan with no break, so the last registered entry with an equal
                // label is used. For "/a/click" in the input parser that is the BoolInput
                // delegate.
                for (Pair<String, TypeAdapter<?>> entry : labelToDelegate) {
                    if (label != null && label.equals(entry.first)) {
                        //noinspection unchecked
                        delegate = (TypeAdapter<R>) entry.second;
                    }
                }
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + baseType + " subtype named "
                            + label + "; did you forget to register a subtype?");
                }
                // The delegate receives the full object, label field included. A subclass that
                // declares a field with the label's name will receive its value.
                return delegate.fromJsonTree(jsonElement);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // not use
            }
        }.nullSafe();
    }

    // combine two elements to one
    public static class Pair<F, S> {
        public final F first;
        public final S second;

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Pair)) return false;
            Pair p = (Pair) o;
            // Two Pairs are equal when both parts are equal. Nulls are allowed and compare equal
            // to null.
            return Objects.equals(p.first, first) && Objects.equals(p.second, second);
        }

        @Override
        public int hashCode() {
            // XORs the two parts' hashes, with null counted as 0. This keeps hashCode consistent
            // with equals.
            return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
        }
        @Override
        public String toString() {
            return "Pair{" + first + " " + second + "}";
        }
    }
}
