package com.renvivex.module.social.ui.discussion.entity;

/**
 * The subject's extra properties merged into every comment, star and reply snapshot. A subclass
 * adds its own fields; the bare instance serialises to {}.
 */
public class SubjectSnapshot {
}
