package com.milerix.ultra.activities.mobile;

import com.milerix.ultra.activities.LiveActivity;

/** Kanalliste fuer Telefone und Tablets; wie die TV-Ansicht. */
public class LiveMobileActivity extends LiveActivity {}
