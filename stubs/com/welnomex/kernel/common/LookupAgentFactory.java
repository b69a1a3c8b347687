/*
 * Stand-in for the maker's kernel (com.welnomex.kernel.common.LookupAgentFactory): hands out the lookup agent.
 */
package com.welnomex.kernel.common;

public class LookupAgentFactory {
    private static final LookupAgentFactory instance = new LookupAgentFactory();
    private final LookupAgent lookupAgent = new LookupAgent();

    public static LookupAgentFactory getInstance() {
        return instance;
    }

    public LookupAgent getLookupAgent() {
        return lookupAgent;
    }
}
