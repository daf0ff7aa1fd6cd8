package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T>
{
    final Type	type;
    final Class<? super T>	rawType;
    final int	hash;

    protected TypeToken()
    {
        // Reads the type argument from the runtime class, so this constructor only works through a
        // subclass such as new TypeToken<List<String>>() {}.
        this.type = TypeToken.resolveSuperArgument(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        // The type is final, so its hash is computed once here.
        this.hash = this.type.hashCode();
    }

    /**	Reads the first type argument of the given class's generic superclass.	*/
    static Type resolveSuperArgument(Class<?> subclass)
    {
        Type	superType = subclass.getGenericSuperclass();

        // A subclass written without a type argument has a plain Class as its superclass and is
        // rejected.
        if (superType instanceof Class)
            throw new RuntimeException("Missing type parameter.");

        return $Gson$Types.canonicalize(((ParameterizedType)superType).getActualTypeArguments()[0]);
    }

    /**	Constructs from the given type.	*/
    TypeToken(Type type)
    {
        $Gson$Preconditions.checkNotNull(type);
        this.type = $Gson$Types.canonicalize(type);
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    /**	Returns the represented type.	*/
    public final Type getType()
    {
        return this.type;
    }

    /**	Returns the raw (non-generic) type for the represented type.	*/
    public final Class<? super T> getRawType()
    {
        return this.rawType;
    }

    @Override
    public final boolean equals(Object o)
    {
        // Types are compared structurally, so tokens from different subclasses with the same type
        // argument are equal.
        return	(	o instanceof TypeToken
                    &&	 $Gson$Types.equals(this.type, ((TypeToken<?>)o).type));
    }

    @Override
    public final int hashCode()
    {
        return	this.hash;
    }

    @Override
    public final String toString()
    {
        return	$Gson$Types.typeToString(this.type);
    }

    public static TypeToken<?>fromType(Type type)
    {
        return	new TypeToken<Object>(type);
    }

    public static <T>TypeToken<T>fromClass(Class<T>clazz)
    {
        return	new TypeToken<T>(clazz);
    }
}
