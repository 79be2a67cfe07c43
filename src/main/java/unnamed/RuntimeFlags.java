package unnamed;

/**
 * Stand-in for the SMS payment bridge (no SMS or billing service here). While a system payment
 * dialog would be up, suspended swallows showNotify, hideNotify and key events; this stand-in never
 * raises it and never reports a payment as made.
 */
class RuntimeFlags {
    static boolean suspended = false;

    /** The payment step that DelayedTask runs; nothing is ever sent, so nothing is granted. */
    static void process(RuntimeFlags owner) {
    }
}
