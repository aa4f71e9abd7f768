package util.typetoken;

import types.TypeUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Represents a generic type {@code T}.
 *
 * <p>To capture a generic type, create an anonymous subclass with the type
 * as the type argument:
 *
 * <pre>{@code
 * TypeToken<List<String>> token = new TypeToken<List<String>>() {};
 * }</pre>
 *
 * <p>The captured type can be read back at runtime with {@link #getType()}.
 * Alternatively, {@link #get(Class)} and {@link #fromType(Type)} create a token
 * for a known type.
 */
public class TypeToken<T> {
    private final Class<? super T> rawType;
    private final Type type;
    /**
     * Computed once in each constructor from the canonicalized type, never from the raw argument.
     */
    private final int hash;

    /**
     * Constructs a new type literal. Derives represented class from type
     * parameter.
     *
     * <p>Clients create an empty anonymous subclass. Doing so embeds the type
     * parameter in the anonymous class's type hierarchy so we can reconstitute it
     * at runtime despite erasure.
     */
    protected TypeToken() {
        // The anonymous subclass supplies its type argument through its generic superclass. new
        // TypeToken<T>() without a body never reaches here, because the constructor is protected.
        this.type = this.resolveSuperclassType();
        this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    /**
     * Needs no anonymous subclass. The class is wrapped as the type itself.
     */
    public static <T> TypeToken<T> get(Class<T> rawType) {
        return new TypeToken<T>(rawType);
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    /**
     * Returns the canonical type argument of the direct superclass. A raw TypeToken superclass
     * throws. This also happens when shrinking drops generic signatures.
     */
    private Type resolveSuperclassType() {
        Type superclassType = getClass().getGenericSuperclass();
        if (superclassType instanceof ParameterizedType parameterizedType) {
            if (parameterizedType.getRawType() == TypeToken.class) {
                return TypeUtils.canonicalize(parameterizedType.getActualTypeArguments()[0]);
            }
        } else {
            if (superclassType == TypeToken.class) {
                throw new IllegalStateException(
                        "TypeToken must be created with a type argument: new TypeToken<...>() {}; "
                                + "When using code shrinkers (ProGuard, R8, ...) make sure that "
                                + "generic signatures are preserved.");
            }
        }
        // Reached for any indirect subclass, such as one extending another TypeToken subclass, or
        // for any superclass that is neither TypeToken nor parameterized TypeToken.
        throw new IllegalStateException("Must only create direct subclasses of TypeToken");
    }

    /**
     * Returns the raw (non-generic) type for this type.
     */
    public final Class<? super T> getRawType() {
        return rawType;
    }

    /**
     * Gets underlying {@code Type} instance.
     */
    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken
                && TypeUtils.equal(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return hash;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(type);
    }

    /**
     * A null type throws NullPointerException before canonicalization.
     */
    private TypeToken(Type type) {
        this.type = TypeUtils.canonicalize(Objects.requireNonNull(type));
        this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
        this.hash = this.type.hashCode();
    }
}
