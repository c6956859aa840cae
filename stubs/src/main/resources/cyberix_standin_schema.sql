-- Stand-in for the Cyberix platform: database objects a platform ships (custom-field reader, days of the year).
create or replace function varcharFromJson(jsonb, varchar, varchar) returns varchar
    as $$ select $1->$2->0->>$3 $$ language sql immutable;
insert into cat_day_in_year (month, day)
select to_char(d, 'FMMONTH'), extract(day from d)::int
from generate_series(date '2024-01-01', date '2024-12-31', interval '1 day') d
where not exists (select 1 from cat_day_in_year);
