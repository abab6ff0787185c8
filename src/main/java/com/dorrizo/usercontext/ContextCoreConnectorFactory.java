package com.dorrizo.usercontext;

import android.content.Context;

import com.zalsavo.faar.service.ProcessorFactory;

/**
 * Hands out the process's one core connector, over the shared processor factory.
 */
public final class ContextCoreConnectorFactory {

    private static ContextCoreConnector connector;
    private static ProcessorFactory builtOn;

    private ContextCoreConnectorFactory() {
    }

    public static synchronized ContextCoreConnector get(Context context) {
        ProcessorFactory processorFactory = ProcessorFactory.get(context);
        if (connector == null || builtOn != processorFactory) {
            connector = new ContextCoreConnector(context, processorFactory);
            builtOn = processorFactory;
        }
        return connector;
    }
}
