package com.welreren.oms.invoker.rs;

import org.jetbrains.annotations.NotNull;

/**
 * An entity served by the bundle server, known by its ID (002 named it RSEntityId).
 */
public interface Bundle {
  @NotNull
  String getID();
}
