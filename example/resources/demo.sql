-- Demo metadata for the example and the tests, loaded after schema.sql. Field ids are unique
-- across tables, so the second table's start at 6. Field 9 is dept's relation field: no column.
create table "staff" (
    "id" number(19) primary key,
    "name" varchar2(100),
    "note" varchar2(4000),
    "body" clob,
    "active" boolean,
    "dept" number(19)
);

create table "dept" (
    "id" number(19) primary key,
    "title" varchar2(100)
);

insert into "db_table"("db_id", "db_name", "db_view", "db_tip", "db_index") values(1, 'staff', 'Staff', 'people', 1);
insert into "db_table"("db_id", "db_name", "db_view", "db_tip", "db_index") values(2, 'dept', 'Department', 'departments', 1);

insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(1, 'id', 'Id', 'number', 1, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(2, 'name', 'Name', 'string', 1, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(3, 'note', 'Note', 'text', 1, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(4, 'body', 'Body', 'clob', 1, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(5, 'active', 'Active', 'boolean', 1, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(6, 'id', 'Id', 'number', 2, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(7, 'title', 'Title', 'string', 2, 0, 0);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_option", "db_optionid") values(8, 'dept', 'Department', 'number', 1, 1, 2);
insert into "db_field"("db_id", "db_name", "db_view", "db_type", "db_tableid", "db_relation", "db_relationid") values(9, 'staff', 'Staff', 'number', 2, 1, 1);

insert into "db_option"("db_id", "db_base", "db_name", "db_index_id", "db_value_id") values(1, 1, 'level', 0, 0);
insert into "db_option"("db_id", "db_base", "db_name", "db_index_id", "db_value_id") values(2, 0, 'dept', 6, 7);

insert into "base_option"("base_name", "base_value", "base_view") values('level', '1', 'low');
insert into "base_option"("base_name", "base_value", "base_view") values('level', '2', 'high');

insert into "db_relation"("db_id", "db_masterfieldid", "db_slaverfieldid", "db_update", "db_delete") values(1, 6, 8, 1, 0);
