package com.solnorel.ui;

/**
 * A background task (see BackgroundTask).
 */
public class BackgroundWorker extends BackgroundTask
{
}
