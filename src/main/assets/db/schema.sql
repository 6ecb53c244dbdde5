CREATE TABLE casts (
    id INTEGER PRIMARY KEY,
    nickname TEXT NOT NULL,
    should_offset INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE chapters (
    id INTEGER PRIMARY KEY,
    cast_id INTEGER NOT NULL REFERENCES casts(id),
    chapter_no INTEGER NOT NULL,
    rank TEXT NOT NULL DEFAULT '',
    before_story_id INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE messages (
    id INTEGER PRIMARY KEY,
    chapter_id INTEGER NOT NULL REFERENCES chapters(id),
    time_line_id INTEGER NOT NULL,
    act_no INTEGER NOT NULL,
    next_act_no INTEGER NOT NULL DEFAULT 0,
    type TEXT NOT NULL DEFAULT '',
    bg_name TEXT NOT NULL DEFAULT '',
    center_img_name TEXT NOT NULL DEFAULT '',
    center_img_up INTEGER NOT NULL DEFAULT 0,
    left_img_name TEXT NOT NULL DEFAULT '',
    right_img_name TEXT NOT NULL DEFAULT '',
    vibration INTEGER NOT NULL DEFAULT 0,
    branch1_act_no INTEGER,
    branch1_rank INTEGER,
    branch2_act_no INTEGER,
    branch2_rank INTEGER,
    branch3_act_no INTEGER,
    branch3_rank INTEGER
);
CREATE TABLE message_texts (
    message_id INTEGER NOT NULL REFERENCES messages(id),
    language TEXT NOT NULL,
    character_name TEXT NOT NULL DEFAULT '',
    line TEXT NOT NULL DEFAULT '',
    branch1 TEXT,
    branch2 TEXT,
    branch3 TEXT,
    PRIMARY KEY (message_id, language)
);
