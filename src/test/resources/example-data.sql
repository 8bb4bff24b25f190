create table COUNTRY (CODE varchar(10) primary key, LABEL varchar(100));
insert into COUNTRY values ('FR', 'France'), ('DE', 'Germany'), ('IT', 'Italy');

create table COLOR (CODE varchar(10) primary key, LABEL varchar(100));
insert into COLOR values ('R', 'Red'), ('G', 'Green'), ('B', 'Blue');
