/*
 * Client-side proxy for SmfDailyService. Each method sends its call through the RemoteRef given to
 * the constructor and returns or rethrows the outcome. The static block looks up both interface
 * Method objects once when the class loads, and initialization fails with NoSuchMethodError if
 * either is missing. Runtime and remote exceptions pass through unchanged, while any other checked
 * exception is wrapped in UnexpectedException, because the interface methods declare only
 * RemoteException.
 */
package com.welnomex.archiveagent.pmi.smf;

public final class SmfDailyServiceImpl_Stub extends java.rmi.server.RemoteStub
    implements SmfDailyService, java.rmi.Remote
{
    private static final long serialVersionUID = 2;

    private static java.lang.reflect.Method $method_ping_0;
    private static java.lang.reflect.Method $method_putData_1;

    static {
        try {
            $method_ping_0 = SmfDailyService.class.getMethod("ping", new java.lang.Class[] {});
            $method_putData_1 = SmfDailyService.class.getMethod("putData", new java.lang.Class[] {com.welnomex.model.SmfDailyRecord.class});
        } catch (java.lang.NoSuchMethodException e) {
            throw new java.lang.NoSuchMethodError(
                "stub class initialization failed");
        }
    }

    // constructors
    public SmfDailyServiceImpl_Stub(java.rmi.server.RemoteRef ref) {
        super(ref);
    }

    // implementation of ping()
    public boolean ping()
        throws java.rmi.RemoteException
    {
        try {
            Object $result = ref.invoke(this, $method_ping_0, null, 587447140426392889L);
            // The remote result comes back boxed, so it is cast to Boolean and unboxed.
            return ((Boolean) $result).booleanValue();
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    // implementation of putData(SmfDailyRecord)
    public void putData(com.welnomex.model.SmfDailyRecord cr)
        throws java.rmi.RemoteException
    {
        try {
            // Arguments travel as an Object array in the declared parameter order, and putData
            // returns nothing, so the result is ignored.
            ref.invoke(this, $method_putData_1, new java.lang.Object[] {cr}, -7052483514227075270L);
        } catch (java.lang.RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (java.lang.Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }
}
