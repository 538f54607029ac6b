-- Metadata tables read by InternalCache (through BaseMapper) and UniversalDAO. Oracle DDL.
create table "db_table" (
    "db_id" number(19) primary key,
    "db_name" varchar2(64) not null unique,
    "db_view" varchar2(200),
    "db_tip" varchar2(200),
    "db_index" number(10) default 1 not null
);

create table "db_field" (
    "db_id" number(19) primary key,
    "db_name" varchar2(64) not null,
    "db_view" varchar2(200),
    "db_tip" varchar2(200),
    "db_type" varchar2(16) not null,
    "db_min" number(19) default 0,
    "db_max" number(19) default 0,
    "db_regex" varchar2(400),
    "db_cthide" number(1) default 0,
    "db_disable" number(1) default 0,
    "db_require" number(1) default 0,
    "db_repair" number(1) default 0,
    "db_search" number(1) default 0,
    "db_unique" number(1) default 0,
    "db_option" number(1) default 0,
    "db_relation" number(1) default 0,
    "db_show" number(1) default 0,
    "db_hide" number(1) default 0,
    "db_tableid" number(19) not null,
    "db_optionid" number(19) default 0,
    "db_relationid" number(19) default 0
);

create table "db_option" (
    "db_id" number(19) primary key,
    "db_base" number(1) default 0,
    "db_name" varchar2(64),
    "db_index_id" number(19) default 0,
    "db_value_id" number(19) default 0
);

create table "db_relation" (
    "db_id" number(19) primary key,
    "db_masterfieldid" number(19) not null,
    "db_slaverfieldid" number(19) not null,
    "db_update" number(1) default 0,
    "db_delete" number(1) default 0
);

create table "db_count" (
    "db_name" varchar2(64) primary key,
    "db_id" number(19) not null
);

create table "base_option" (
    "base_name" varchar2(64) not null,
    "base_value" varchar2(64) not null,
    "base_view" varchar2(200)
);
