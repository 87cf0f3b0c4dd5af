/*
 * Registers itself on the Bus as a sticky subscriber on start and unregisters on stop, so
 * subclasses receive events only between the two calls.
 */
package com.fenrelia.mreplibrary;

public class BaseController {
    public void start() {
        Bus.registerSticky(this);
    }

    public void stop() {
        Bus.unregister(this);
    }
}
