package com.estimote.coresdk.recognition.internal.module;

/**
 * Factory class for creating instances of the {@link RecognitionModule}.
 */
public class RecognitionModuleFactory {

    /**
     * Creates a new instance of the {@link RecognitionModule}.
     *
     * @return an instance of {@link RecognitionModule}
     */
    public RecognitionModule create() {
        // Each call builds a new module with its own parsers, resolvers and RSSI caches.
        return new RecognitionModuleImpl();
    }
}
