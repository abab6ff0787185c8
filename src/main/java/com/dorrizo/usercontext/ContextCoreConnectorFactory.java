package com.dorrizo.usercontext;

import android.content.Context;

import com.zalsavo.faar.service.ProcessorFactory;

/**
 * Hands out a core connector over the process's shared processor factory.
 */
public final class ContextCoreConnectorFactory {

    private ContextCoreConnectorFactory() {
    }

    public static ContextCoreConnector get(Context context) {
        return new ContextCoreConnector(ProcessorFactory.get(context));
    }
}
