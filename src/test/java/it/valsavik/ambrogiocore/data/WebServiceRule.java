package it.valsavik.ambrogiocore.data;

import it.valsavik.ambrogiocore.stubs.WebService;

import org.junit.rules.ExternalResource;

/** Runs the web-service stand-in around a test class. */
public class WebServiceRule extends ExternalResource {
    @Override
    protected void before() throws Throwable {
        WebService.start();
    }

    @Override
    protected void after() {
        WebService.stop();
    }
}
