/*
 * A callback that takes two values and returns nothing.
 */
package csdk.gluads.util;

public interface IAction2<T1, T2> {
    void apply(T1 t1, T2 t2);
}
