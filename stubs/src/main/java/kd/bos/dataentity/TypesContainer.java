// Stand-in for the host platform's type container: creates instances of plug-in classes by type.
package kd.bos.dataentity;

public final class TypesContainer {

    private TypesContainer() {
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
