int pjsua_stand_in = 1; /* Empty stand-in for the native SIP library libpjsua.so: Voip.init only loads it; the calls themselves go to the Java stand-in in stubs/org/pjsip/pjsua. */
