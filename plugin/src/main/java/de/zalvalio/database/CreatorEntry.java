package de.zalvalio.database;

/** Temporärer Container für Creator-Statistiken aus der YAML-Datendatei. */
record CreatorEntry(String name, int count) {}
