create table if not exists t_system_params (
    id serial primary key,
    f_version_alias varchar
);
