-- The source database of the example, seeded into the stand-in instance of SID orcl:
-- two control files, datafiles in four tablespaces, a tempfile and two redo groups.
startup
create schema sys;
create table v$instance (instance_name varchar2(16), status varchar2(12));
insert into v$instance values ('orcl', null);
create table v$controlfile (name varchar2(513));
insert into v$controlfile values ('/u01/oradata/orcl/control01.ctl'), ('/u01/oradata/orcl/control02.ctl');
create table sys.dba_tablespaces (tablespace_name varchar2(30), contents varchar2(9), block_size number);
insert into sys.dba_tablespaces values ('SYSTEM', 'PERMANENT', 8192), ('SYSAUX', 'PERMANENT', 8192),
  ('UNDOTBS1', 'UNDO', 8192), ('USERS', 'PERMANENT', 8192), ('TEMP', 'TEMPORARY', 8192);
create table sys.dba_data_files (file_id number, file_name varchar2(513), tablespace_name varchar2(30),
  bytes number, autoextensible varchar2(3));
insert into sys.dba_data_files values
  (1, '/u01/oradata/orcl/system01.dbf', 'SYSTEM', 461373440, 'YES'),
  (2, '/u01/oradata/orcl/sysaux01.dbf', 'SYSAUX', 241172480, 'YES'),
  (3, '/u01/oradata/orcl/undotbs01.dbf', 'UNDOTBS1', 26214400, 'YES'),
  (4, '/u01/oradata/orcl/users01.dbf', 'USERS', 5242880, 'YES');
create table sys.dba_temp_files (file_id number, file_name varchar2(513), tablespace_name varchar2(30), bytes number);
insert into sys.dba_temp_files values (1, '/u01/oradata/orcl/temp01.dbf', 'TEMP', 20971520);
create table v$datafile (file# number, ts# number, name varchar2(513));
insert into v$datafile select file_id, file_id, file_name from sys.dba_data_files;
create table v$tempfile (file# number, name varchar2(513));
insert into v$tempfile select file_id, file_name from sys.dba_temp_files;
create table v$log (group# number, thread# number, bytes number);
insert into v$log values (1, 1, 52428800), (2, 1, 52428800);
create table v$logfile (group# number, member varchar2(513));
insert into v$logfile values (1, '/u01/oradata/orcl/redo01.log'), (2, '/u01/oradata/orcl/redo02.log');
