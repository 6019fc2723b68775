package com.obvalin.model.earnings;

/**
 * A task of the agent's weekly earnings. The earnings screen only declares a field of this type.
 */
public class WeekTask {
}
