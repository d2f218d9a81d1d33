/* Stand-in for the PassGuard secure keyboard SDK's callback type (cn.passguard.doAction). */
package cn.passguard;

public interface doAction {
    void a();
}
